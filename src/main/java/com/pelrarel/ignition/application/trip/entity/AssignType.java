/*
 * Byte codes for driver and vehicle assignment; typeToString names any code other than 2 "Driver".
 */
package com.pelrarel.ignition.application.trip.entity;

public class AssignType {
	
	public static final byte DRIVER  = 1;
	
	public static final byte VEHICLE = 2;

	public static String typeToString(byte typeValue) {
		switch (typeValue) {
		case VEHICLE:
			return "Vehicle";
			
		case DRIVER:
		default:
			return "Driver";
			
		}		
	}
}
