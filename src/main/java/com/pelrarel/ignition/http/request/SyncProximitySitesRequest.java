/*
 * Builds the request for proximity sites relative to a last sync time. That time is its only
 * annotated field and is written and read through an ITransactionStream resolved from the
 * container. The record type and API version come from the caller.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

public class SyncProximitySitesRequest extends HttpRequest
{
	public final static int RECORD_TYPE = 888;
	
	/**
	 * Index 0 and the only annotated field, so the body holds just this date-time.
	 */
	@IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.DateTime, actualType = DTDateTime.class)
	private DTDateTime mLastSyncTime;
	
	public SyncProximitySitesRequest(String targetURL, String username, String password, String serialNumber, long uniqueID, int recordType, int apiVersion, DTDateTime lastSyncTime)
	{
		super(targetURL, username, password, serialNumber, uniqueID, recordType, apiVersion);
		mLastSyncTime = lastSyncTime;
	}
	
	public DTDateTime getLastSyncTime()
	{
		return mLastSyncTime;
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
		// A null last sync time throws NullPointerException here instead of logging "null".
		return "mLastSyncTime=" + mLastSyncTime.toString();
	}	
}
