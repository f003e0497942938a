/*
 * Builds the request that asks for messages relative to a sync time, writing that time and a
 * picture flag through reflection over the two annotated fields. The flag is final and false, so
 * each request built here sends false for it. The sync time can be set at construction or through
 * the setter before the body is built.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

public class SyncMessagesRequest extends HttpRequest
{
	@IgnitionSerializeIndexAnnotation(index=0, type=IgnitionSerializeType.DateTime, actualType=DTDateTime.class)
	private DTDateTime mSyncTime;
	
	/**
	 * Final and initialized to false, so the value serialized at index 1 is false for every
	 * instance built here.
	 */
	@IgnitionSerializeIndexAnnotation(index=1, type=IgnitionSerializeType.Boolean, actualType=Boolean.class)
	private final boolean mIsNeedPicture = false;
	
	public static final int RECORD_TYPE = 0x85;
	
	/**
	 * The last argument is cast to DTDateTime, so any other non-null type throws
	 * ClassCastException here, while null is stored as is.
	 */
	public SyncMessagesRequest(long driverId, String domain, String username, String password, String serialNumber, long sid, Integer recordType, Integer apiVersion, Object object)
	{
		super(driverId, domain, username, password, serialNumber, sid, recordType, apiVersion);
		
		mSyncTime = (DTDateTime)object;
	}
	
	public SyncMessagesRequest(String domain, String username, String password, String serialNumber, long sid, Integer recordType, Integer apiVersion, Object object)
	{
		super(domain, username, password, serialNumber, sid, recordType, apiVersion);
		
		mSyncTime = (DTDateTime)object;
	}
	
	public void setSyncTime(DTDateTime syncTime)
	{
		mSyncTime = syncTime;
	}
	
	public DTDateTime getSyncTime()
	{
		return mSyncTime;
	}
	
	@Override
	protected byte[] bodyToBytes()
	{
		ITransactionStream dataStream = Container.getInstance().resolve(ITransactionStream.class, true);
		dataStream.appendClass(this);
		return dataStream.toByteArray();
	}

	@Override
	protected void readBodyContent(ITransactionStream stream)
	{
		stream.readClass(this);
	}

	@Override
	protected String bodyToString()
	{
		StringBuilder s = new StringBuilder();
		
		s.append("mSyncTime=");
		// Calls toString on the sync time directly, so a null sync time throws
		// NullPointerException when the body is logged.
		s.append(mSyncTime.toString());
		
		return s.toString();
	}

}
