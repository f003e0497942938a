/*
 * Builds request record 138 (API version 1), whose body carries a vehicle id and a last-update
 * time. Both fields are written and read through annotation-driven serialization. bodyToBytes
 * resolves a transaction stream from the container and appends this object. readBodyContent fills
 * the same object from a stream. The annotation indexes put the vehicle id at 0 and the time at 1,
 * the reverse of the order in which the fields are declared.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

public class ObcModuleRequest extends HttpRequest
{
	/**
	 * Record id sent to Host.
	 */
	public static final int RECORD_TYPE = 138;
	
	/**
	 * Api version sent to host
	 */
	public static final int API_VERSION = 1;
	
	/**
	 * Last update time.
	 */
	@IgnitionSerializeIndexAnnotation(actualType = DTDateTime.class, index = 1, type = IgnitionSerializeType.DateTime)
	private DTDateTime mLastUpdateTime;
	
	/**
	 * Id of the vehicle with which this device is paired.
	 */
	@IgnitionSerializeIndexAnnotation(actualType = String.class, index = 0, type = IgnitionSerializeType.String)
	private String mVehicleId;
	
	public ObcModuleRequest(String vehicleId, DTDateTime lastUpdateTime, String carrierId, String userCode, String password,
		String providerId, long versionIdHigh)
	{
		// The carrier, user, password, provider and version arguments go to the base header in
		// that order. The record type and API version are fixed.
		super(carrierId, userCode, password, providerId, versionIdHigh, RECORD_TYPE, API_VERSION);
		
		mVehicleId = vehicleId;
		mLastUpdateTime = lastUpdateTime;
	}
	
	public String getVehicleId()
	{
		return mVehicleId;
	}

	public void setVehicleId(String pairedVehicleId)
	{
		this.mVehicleId = pairedVehicleId;
	}
	
	@Override
	protected byte[] bodyToBytes()
	{
		ITransactionStream parameterStream = Container.getInstance().resolve(ITransactionStream.class, true);
			
		// Only the annotated fields are serialized, ordered by their index attribute.
		parameterStream.appendClass(this);
		
		return parameterStream.toByteArray();
	}

	@Override
	protected void readBodyContent(ITransactionStream parameterStream)
	{
		parameterStream.readClass(this);
	}

	@Override
	protected String bodyToString()
	{		
		StringBuilder bodyString = new StringBuilder();
		
		bodyString.append("mVehicleId=" + mVehicleId);
		
		// The last update time must be non-null here, because toString is called on it directly.
		bodyString.append("mLastUpdateTime=" + mLastUpdateTime.toString());
		
		return bodyString.toString();
	} 
}
