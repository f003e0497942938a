/*
 * Holds a trip id and a route id for an unplanned route. readBodyContent reads a long and then a
 * string, whatever the status. bodyToBytes writes the same two values in the same order, so bytes
 * from one side can be read by the other.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;

public class CreateUnplannedRouteResponse  extends HttpResponse {
	

	@Override
	protected byte[] bodyToBytes() {
		ITransactionStream field;
		field = Container.getInstance().resolve(ITransactionStream.class, true);
		field.appendLong(mTripActualSid);
		field.appendString(mRouteId);
		return field.toByteArray();
		
	}

	@Override
	protected String bodyToString() {

		return "CreatUnplannedRouteResponse [mTripActualSid = "+ mTripActualSid+
				", mRouteId = " + mRouteId +"]"; 
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {
		
		mTripActualSid = stream.readLong();
		mRouteId = stream.readString();		
	}

	/**
	 * Declared after the methods. They are 0 and null until read from the stream or set.
	 */
	private long mTripActualSid;
	private String mRouteId;
	   
	public long getTripActualSid() {
		return mTripActualSid;
	}

	public void setTripActualSid(long tripActualSid) {
		this.mTripActualSid = tripActualSid;
	}

	public String getRouteId() {
		return mRouteId;
	}

	public void setRouteId(String routeId) {
		this.mRouteId = routeId;
	}

}
