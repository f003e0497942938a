/*
 * Holds a start and end date pair as one downlink result that can be written to and read from a
 * transaction stream. Both fields carry an index and the DateTime serialize type, and the two
 * stream methods hand the whole object to the stream's class-level read and append calls.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

public class DownlinkLogExportResult implements IDownlinkResult
{
	@IgnitionSerializeIndexAnnotation(index = 1, actualType = DTDateTime.class, type = IgnitionSerializeType.DateTime)
	private DTDateTime mStartDate;
	
	@IgnitionSerializeIndexAnnotation(index = 2, actualType = DTDateTime.class, type = IgnitionSerializeType.DateTime)
	private DTDateTime mEndDate;
	
	@Override
	public void deserializeFromByte(ITransactionStream StreamIn)
	{
		StreamIn.readClass(this);
	}

	@Override
	public ITransactionStream serializeTo(ITransactionStream StreamOut)
	{
		// A null stream means the caller wants a fresh one from the container, so the method still
		// returns a stream holding this object.
		if(StreamOut == null)
		{
			StreamOut = Container.getInstance().resolve(ITransactionStream.class, true);
		}
		StreamOut.appendClass(this);
		
		return StreamOut;
	}

	public DTDateTime getStartDate() {
		return mStartDate;
	}

	public void setStartDate(DTDateTime StartDate) {
		this.mStartDate = StartDate;
	}

	public DTDateTime getEndDate() {
		return mEndDate;
	}

	public void setEndDate(DTDateTime EndDate) {
		this.mEndDate = EndDate;
	}

}
