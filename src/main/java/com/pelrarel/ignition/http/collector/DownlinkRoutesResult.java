/*
 * Carries a list of trip details as one downlink result and moves it through a transaction stream
 * with the stream's class-level read and append, creating a stream from the container when none is
 * given.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.application.trip.entity.TripDetail;

import java.util.List;

/**
 * Result containing a list of trip objects for the driver to save.
 */
public class DownlinkRoutesResult implements IDownlinkResult
{
	/**
	 * Annotated with index 0 and the concrete TripDetail class as its element type, while the
	 * field itself is typed by the interface.
	 */
	@IgnitionSerializeIndexAnnotation(index = 0, actualType = TripDetail.class, type = IgnitionSerializeType.Class)
	private List<ITripDetail> mTripList;
	
	 public List<ITripDetail> getDownlinkRoutes()
	 {
		 return mTripList;
	 }
	 
	 public void setRoutesList(List<ITripDetail> deserializeResult)
	 {
		 mTripList = deserializeResult;
	 }

	@Override
	public void deserializeFromByte(ITransactionStream StreamIn)
	{
		StreamIn.readClass(this);
	}

	@Override 
	public ITransactionStream serializeTo(ITransactionStream StreamOut)
	{
		if(StreamOut == null)
		{
			StreamOut = Container.getInstance().resolve(ITransactionStream.class, true);
		}
		StreamOut.appendClass(this);
		
		return StreamOut;
	}
	 
}
