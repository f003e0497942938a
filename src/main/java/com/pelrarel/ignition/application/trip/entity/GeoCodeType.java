/*
 * Byte codes for geofence shapes, with a helper that turns a code into a lowercase name; the
 * private constructor blocks instances.
 */
package com.pelrarel.ignition.application.trip.entity;

public class GeoCodeType {
	private GeoCodeType(){
	}
	public static final byte UNKNOWN = 1;
	public static final byte CIRCLE = 1;
	public static final byte POLYGON = 2;
	/**
	 * Codes other than 1 and 2, for example 0 or 3, return Unknown.
	 */
	public static String geoTypeToString(byte geoType){
		switch(geoType){
			case CIRCLE:
				return "circle";
			case POLYGON:
				return "polygon";
		}
		return "Unknown";
	}
}
