/*
 * Asks the server for its time, either UTC or server-local, and sends the choice as a one-byte
 * body. send accepts only a TimeResponse. In demo mode it fills that response with the device's
 * current time and an OK status instead of calling the server. setTimeType falls back to UTC for
 * any value other than the two known types.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.TimeResponse;

/**
 * Request object for the server time.
 */

public class TimeRequest extends HttpRequest
{
	private static final int SERVICE_ID = 104;
	private static final int TYPE_SERVER_LOCAL_TIME = 0;
	private static final int TYPE_UTC_TIME = 1;
	private int mTimeType;
	private static final int RECORD_TYPE = 2;

	public TimeRequest(String companyId, String username, String password, String serialNumber, long sid)
	{
		// The superclass always receives TYPE_UTC_TIME, in both constructors; the caller's choice
		// travels only in mTimeType, which is written to the body.
		super(SERVICE_ID, TYPE_UTC_TIME, companyId, username, password, serialNumber, sid, RECORD_TYPE, 1);
		mTimeType = TYPE_UTC_TIME;
	}

	public TimeRequest(String domain, String username, String password, String serialNumber, long sid, int timeType)
	{
		super(SERVICE_ID, TYPE_UTC_TIME, domain, username, password, serialNumber, sid, RECORD_TYPE, 1);
		// Goes through the setter so an unknown type such as 5 is stored as TYPE_UTC_TIME.
		setTimeType(timeType);
	}
	
	@Override
	public boolean send(HttpResponse response)
	{
		// Null or any other response type returns false without sending.
		if (response != null && response instanceof TimeResponse)
		{
			boolean isSuccessfule = false;
            // Demo mode uses DTDateTime.now() as the server time and skips the network.
            if(IgnitionGlobals.isDemo())
            {
				((TimeResponse)response).setResponseStatus(HttpResponse.STATUS_OK);
				((TimeResponse)response).setDateTime(DTDateTime.now());
                isSuccessfule = true;
            }
            else
            {
                isSuccessfule = super.send(response);
            }
			
			return isSuccessfule;
		}
		else
		{
			return false;
		}
	}

	public int getTimeType()
	{
		return mTimeType;
	}

	public void setTimeType(int timeType)
	{
		if (isValidType(timeType))
		{
			mTimeType = timeType;
		}
		else
		{
			mTimeType = TYPE_UTC_TIME;
		}
	}

	@Override
	protected byte[] bodyToBytes()
	{
		StreamByteBuffer sbb = new StreamByteBuffer();
		// The type is written as a single byte, and through the constructors or setter it is only
		// ever 0 or 1.
		sbb.appendByte(mTimeType);
		return sbb.toByteArray();
	}

	@Override
	protected void readBodyContent(ITransactionStream stream)
	{
		// Reads back the byte that bodyToBytes writes, without the range check that setTimeType
		// applies.
		mTimeType = stream.readByte();
	}

	@Override
	protected String bodyToString()
	{
		return "mTimeType=" + mTimeType;
	}
	

	private boolean isValidType(int type)
	{
		return (type == TYPE_UTC_TIME || type == TYPE_SERVER_LOCAL_TIME);
	}
}
