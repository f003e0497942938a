/*
 * Byte codes for geofence distance units, with a toString that gives a short label; the private
 * constructor blocks instances.
 */
package com.pelrarel.ignition.application.trip.entity;

public class GeoFenceUM {
	private GeoFenceUM(){

	}
	public static final byte UNKNOWN = 0;
	public static final byte FEET = 1;
	public static final byte KILOMETERS = 2;
	public static final byte METERS = 3;
	public static final byte MILES = 4;  

	/**
	 * 0 and any unlisted code, for example 5, fall through to Unknown; kilometers prints as KM
	 * rather than a full word.
	 */
	public static String toString(byte um){
		switch(um){
			case KILOMETERS:
				return "KM";
			case FEET:
				return "Feet";
			case METERS:
				return "Meters";
			case MILES:
				return "Miles";
		}
		return "Unknown";
	}
}
