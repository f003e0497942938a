/*
 * Mutable float latitude/longitude vertex, the element of the polygon lists that ISite stores and
 * IStopPolygon accepts.
 */
package com.dorderix.messaging.contract.trip.entity;

public interface IPolygonPoint
{
	float getLatitude();
	void setLatitude(float latitude);
	
	float getLongitude();
	void setLongitude(float longitude);
	
	/**
	 * String representation of this object
	 */
	@Override
	String toString();
}
