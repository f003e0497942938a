/*
 * Describes a video request as a downlink result: company and vehicle identifiers, a start and end
 * time, a request id and type, and a camera SSID. The seven annotated fields use indexes 1 to 7.
 * The two stream methods pass the whole object to the stream's class-level read and append,
 * resolving a new stream from the container when given null.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

public class DownlinkVideoResult implements IDownlinkResult	{

	@IgnitionSerializeIndexAnnotation(index = 1, actualType = String.class, type = IgnitionSerializeType.String)
	private String mCompanyID;
	
	@IgnitionSerializeIndexAnnotation(index = 2, actualType = String.class, type = IgnitionSerializeType.String)
	private String mVehicleID;
	
	@IgnitionSerializeIndexAnnotation(index = 3, actualType = DTDateTime.class, type = IgnitionSerializeType.DateTime)
	private DTDateTime mStartDateTime;

	@IgnitionSerializeIndexAnnotation(index = 4, actualType = DTDateTime.class, type = IgnitionSerializeType.DateTime)
	private DTDateTime mEndDateTime;
	
	/**
	 * A primitive long, so an unset request id is 0 rather than null.
	 */
	@IgnitionSerializeIndexAnnotation(index = 5, actualType = Long.class, type = IgnitionSerializeType.Long)
	private long mRequestID;
	
	/**
	 * Stored as an int with Int serialization; this class offers a getter but no setter, so a
	 * freshly constructed object reports 0.
	 */
	@IgnitionSerializeIndexAnnotation(index = 6, actualType = Integer.class, type = IgnitionSerializeType.Int)
	private int mRequestType;
	
	@IgnitionSerializeIndexAnnotation(index = 7, actualType = String.class, type = IgnitionSerializeType.String)
	private String mCameraSSID;
	
	public String getCameraSSID() {
		return mCameraSSID;
	}

	public void setCameraSSID(String mCameraSSID) {
		this.mCameraSSID = mCameraSSID;
	}

	public int getRequestType() {
		return mRequestType;
	}



	public String getCompanyID() {
		return mCompanyID;
	}

	public void setCompanyID(String companyID) {
		this.mCompanyID = companyID;
	}

	public String getVehicleID() {
		return mVehicleID;
	}

	public void setVehicleID(String vehicleID) {
		this.mVehicleID = vehicleID;
	}

	public DTDateTime getStartDateTime() {
		return mStartDateTime;
	}

	public void setStartDateTime(DTDateTime startDateTime) {
		this.mStartDateTime = startDateTime;
	}

	public DTDateTime getEndDateTime() {
		return mEndDateTime;
	}

	public void setEndDateTime(DTDateTime endDateTime) {
		this.mEndDateTime = endDateTime;
	}

	public long getRequestID() {
		return mRequestID;
	}

	public void setRequestID(long requestID) {
		this.mRequestID = requestID;
	}

	@Override
	public void deserializeFromByte(ITransactionStream StreamIn)
	{
		StreamIn.readClass(this);		
	}

	@Override
	public ITransactionStream serializeTo(ITransactionStream StreamOut)
	{
		// Null means start a new stream, so callers must use the returned stream rather than the
		// argument they passed.
		if(StreamOut == null)
		{
			StreamOut = Container.getInstance().resolve(ITransactionStream.class, true);
		}
		StreamOut.appendClass(this);
		return StreamOut;
	}
	
	@Override
	public String toString() {
		// Lists six of the seven fields; mCameraSSID is not included in the text.
		return "DownlinkVideoResult [mCompanyID=" + mCompanyID + ", mVehicleID=" + mVehicleID + ", mStartDateTime=" + mStartDateTime + ", mEndDateTime=" + mEndDateTime + ", mRequestID=" + mRequestID + ", mRequestType=" + mRequestType + "]";
	}



}
