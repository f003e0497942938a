/*
 * Holds a site's identity, address, phone, coordinates and type, plus separate arrival and
 * departure geofence settings: radius, geocode type and polygon points, with one unit byte shared
 * by both.
 */
package com.dorderix.messaging.contract.trip.entity;

import java.util.List;

public interface ISite
{
	/**
	 * Radii carry no unit in their type; a separate byte from getGeoFenceUM is kept alongside
	 * them.
	 */
	float getArrivalRadius();
	float getDepartureRadius();
	
	byte getGeoFenceUM();
	void setGeoFenceUM(byte geoFenceUM);

	byte getArrivalGeoCodeType();
	void setArrivalGeoCodeType(byte geoCodeType);
	
	byte getDepartureGeoCodeType();
	void setDepartureGeoCodeType(byte geoCodeType);

	String getSiteId();
	String getSiteName();
	String getAddress();
	String getCity();
	String getState();
	String getZipCode();
	String getTelephone();

	float getLatitude();
	float getLongitude();
	
	long getSiteType();

	void setArrivalRadius(float arrivalRadius);
	void setDepartureRadius(float departureRadius);
		
	void setSiteId(String siteId);
	void setSiteName(String siteName);
	void setAddress(String address);
	void setCity(String city);
	void setState(String state);
	void setZipCode(String zipCode);
	void setTelephone(String telephone);

	void setLatitude(float latitude);
	void setLongitude(float longitude);
	
	void setSiteType(long siteType);
	
	/**
	 * Polygon lists use IPolygonPoint, the same type that IStopPolygon.addVertex takes as a list.
	 */
	List<IPolygonPoint> getArrivalPolygonPoints();
	void setArrivalPolygonPoints(List<IPolygonPoint> arrivalPolygonPoints);
	
	List<IPolygonPoint> getDeparturePolygonPoints();
	void setDeparturePolygonPoints(List<IPolygonPoint> departurePolygonPoints);
	
	/**
	 * String representation of this object.
	 */
	@Override
	String toString();
}
